/*
 * Gets a descriptor's number by reflection; a missing or failing getInt$ surfaces as an
 * IllegalStateException wrapping the cause.
 */
package support;

import java.io.FileDescriptor;

public class FileDescriptorUtils {
    /** The descriptor's number, read through Android's hidden FileDescriptor.getInt$(). */
    public static int getFd(FileDescriptor fileDescriptor) {
        try {
            return (int) FileDescriptor.class.getMethod("getInt$").invoke(fileDescriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
