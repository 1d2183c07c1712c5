package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that is reached from native code only, so shrinkers must keep it; kept in class files.
 */
@Retention(RetentionPolicy.CLASS)
public @interface KeepAnnotation {
}
