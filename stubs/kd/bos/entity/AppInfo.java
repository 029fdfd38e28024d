/*
 * Stand-in for the host platform's application metadata.
 */
package kd.bos.entity;

public class AppInfo {
    private final String name;

    public AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
