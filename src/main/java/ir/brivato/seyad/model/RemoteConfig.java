/*
 * Describes remote app settings: the latest version number, force-update and block flags, a list
 * of blocked version numbers, an optional message and a set of download links. Each of the three
 * classes has a toString that renders its own fields, so printing the top-level object shows the
 * whole tree.
 */
package ir.brivato.seyad.model;

import java.util.List;

public class RemoteConfig {
    public int latestVersion;
    public boolean forceUpdate;
    public boolean blockApp;
    public List<Integer> blockedVersions;
    public Message message;
    public Download download;

    @Override
    public String toString() {
        // The nested message and download are rendered through their own toString; when either is
        // absent, string concatenation prints it as null.
        return "RemoteConfig{latestVersion=" + latestVersion +
                ", forceUpdate=" + forceUpdate +
                ", blockApp=" + blockApp +
                ", blockedVersions=" + blockedVersions +
                ", message=" + message +
                ", download=" + download +
                "}";
    }

    public static class Message {
        public boolean enabled;
        public String title;
        public String text;

        @Override
        public String toString() {
            return "Message{enabled=" + enabled +
                    ", title='" + title + '\'' +
                    ", text='" + text + '\'' +
                    "}";
        }
    }

    /**
     * Four link strings, each printed inside quotes by toString, so a missing link shows as 'null'
     * in quotes.
     */
    public static class Download {
        public String direct;
        public String bazaar;
        public String myket;
        public String site;

        @Override
        public String toString() {
            return "Download{direct='" + direct + '\'' +
                    ", bazaar='" + bazaar + '\'' +
                    ", myket='" + myket + '\'' +
                    ", site='" + site + '\'' +
                    "}";
        }
    }
}
