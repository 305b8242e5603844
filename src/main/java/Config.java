/** Static build settings read by GameCanvas. */
class Config {
    // When false, a list of more than 4 items hides its last (back) row, except in the pause menu.
    static boolean showAllItems = false;
    // Kept in record store "IGP142" by GameCanvas.saveSettings; set once when the end sequence
    // (screen 107) first saves the settings.
    static boolean igpEnabled = false;
    // Enables the end sequence at screen 107 (script command 152) and the news of command 155.
    static boolean bonusEnabled = true;

    /**
     * Read by GameCanvas; empty until setTitle replaces it.
     */
    static String title = "";

    /**
     * Replaces the title as given, with no checks.
     */
    static void setTitle(String s) {
        title = s;
    }
}
