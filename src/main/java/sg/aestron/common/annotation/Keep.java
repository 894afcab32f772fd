/*
 * Marker with class retention: kept in class files but not visible through reflection at run time.
 */
package sg.aestron.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
