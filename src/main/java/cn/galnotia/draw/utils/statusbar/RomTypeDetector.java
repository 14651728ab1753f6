/*
 * Classifies the device into one of four numeric ROM types by running checks in a fixed order. The
 * checks are a version value read from the first output line of a shell command, then a pattern
 * test on the build display string, then the platform API level. The first check that passes
 * decides the result, so a later check runs only when every earlier one fails.
 */
package cn.galnotia.draw.utils.statusbar;

import android.os.Build;
import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 此类用于检测Rom类型
 */
public class RomTypeDetector {

    /**
     * Returns 1 when the shell output parses to 4, 5 or 6, 2 when a token of Build.DISPLAY
     * matches, 3 on API 23 or later, and 4 otherwise. Each call repeats every check, including
     * starting a new process.
     */
    public static int getRomType() {
        if (isVersionInRange()) return 1;
        if (isDisplayMatchingRom()) return 2;
        if (isAndroid6OrAbove()) return 3;
        return 4;
    }

    /**
     * Prepends the decoded prefix to the command and returns only the first line of standard
     * output. Returns null when starting the process or reading from it throws, and also when the
     * output is empty.
     */
    private static String execShellCommand(String commandStr) {
        BufferedReader reader = null;
        String line = null;
        try {
            Process p = Runtime.getRuntime().exec(StringDecoder.decode("") + commandStr);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = reader.readLine();
            reader.close();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    private static boolean isAndroid6OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True only if Build.DISPLAY contains the decoded substring and at least one space-separated
     * token matches the decoded regular expression; String.matches requires the whole token to
     * match, not just part of it.
     */
    private static boolean isDisplayMatchingRom() {
        String incrementVersion = Build.DISPLAY;
        if (!TextUtils.isEmpty(incrementVersion) && incrementVersion.contains(StringDecoder.decode(""))) {
            String[] files = incrementVersion.split(" ");
            for (String f : files) {
                if (f.matches(StringDecoder.decode(""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isVersionInRange() {
        // Null or empty output and non-numeric text all give false. For example, output "5" gives
        // true, while "7" gives false because the upper bound is exclusive.
        String versionCode = execShellCommand(StringDecoder.decode(""));
        if (!TextUtils.isEmpty(versionCode)) {
            int version_num = 0;
            try {
                version_num = Integer.parseInt(versionCode);
                if (version_num >= 4 && version_num < 7) {
                    return true;
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

}
