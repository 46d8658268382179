/*
 * Stand-in for the SMART device firmware's build information, which only SMART devices carry.
 * MODEL is null wherever no SMART device runs the code, as here; it is not final, so a test can
 * set it.
 */
package android.os;

import com.norletor.commonframework.ModelType;

public class SMARTBuild {
    public static ModelType MODEL = null;
}
