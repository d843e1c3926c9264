package lib.common.config;

/** The remote config state under this version's name: see {@link lib.common.update.UpdateState}. */
public class UpdateState extends lib.common.update.UpdateState {
}
