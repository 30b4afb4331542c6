package solberel.launcher;

/**
 * The Swing components whose font and background the launcher sets.
 */
public interface UIConstants {

    /**
     * Adding a name here puts that component type under the launcher's font and background.
     */
    public static final String[] UICOMPONENTS = {
        "Button", "Label", "Table", "TableHeader", "TextArea", "ScrollPane",
        "OptionPane", "ProgressBar", "ToolTip"
    };
}
