/*
 * Pairs a config file name with whether its matching success marker file exists.
 */
package ad.engine;

public final class ConfigFileInfo {
    public final String fileName;
    public final boolean success;

    public ConfigFileInfo(String fileName, boolean successFileExists) {
        this.fileName = fileName;
        this.success = successFileExists;
    }
}
