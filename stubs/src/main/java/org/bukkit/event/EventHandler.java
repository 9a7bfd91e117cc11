// Stand-in for the Paper server API: marks a listener method; its one parameter's type says which events it gets.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** No event is cancelled on the stand-in server, so this skips nothing there. */
    boolean ignoreCancelled() default false;
}
