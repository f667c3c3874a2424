/*
 * Metadata directory named "JFXX" whose only named tag is 5. It installs a JfxxDescriptor when
 * constructed.
 */
package image.jfxx;

import java.util.HashMap;

import metadata.Directory;

/**
 * Holds the tags read from JFXX segments.
 */
public class JfxxSegment extends Directory {

    /**
     * Static and shared by every instance; getTagNameMap returns this same map.
     */
    private static final HashMap extensionCodes = new HashMap();

    static {
        extensionCodes.put(5, "Extension Code");
    }

    public JfxxSegment() {
        setDescriptor(new JfxxDescriptor(this));
    }

    @Override
    public String getName() {
        return "JFXX";
    }

    @Override
    protected HashMap getTagNameMap() {
        return extensionCodes;
    }
}
