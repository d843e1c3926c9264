// Stand-in for the ad SDK's start-up under this version's name: see lib.common.app.ads.StartupManager.
package lib.common.ui.startup;

public class StartupManager extends lib.common.app.ads.StartupManager {
}
