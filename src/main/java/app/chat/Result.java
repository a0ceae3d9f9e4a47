package app.chat;

import n3.DefaultConstructorMarker;

public abstract class Result<T> {

    public Result(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
