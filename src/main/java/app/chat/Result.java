/*
 * Abstract base for result values. OkResult is one subclass and carries data.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Result<T> {

    public Result(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
