package lib.common.widget;

/** The choice dialog under this version's name: see {@link dialogs.ChoiceDialog}. */
public class ChoiceDialog extends dialogs.ChoiceDialog {
}
