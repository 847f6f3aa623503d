/*
 * Exposes one fixed reference instant as a shared constant.
 */
package app.timing;

import java.util.Date;

public abstract class TimeConstants {
    /**
     * Argument counts milliseconds since the Unix epoch.
     */
    public static final Date referenceDate = new Date(1712804807993L);
}
