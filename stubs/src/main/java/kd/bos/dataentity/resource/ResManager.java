// Stand-in for the platform's resource manager; here every text is its own translation, so it
// returns the given text (formatted with MessageFormat when arguments are given).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Looks up localized texts.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
