package app.listeners;

import androidx.emoji2.text.q_2;

public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public final q_2 owner;
    public int label;

    public SuspendContinuation(q_2 owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit in label marks that owner.h is being called again with this continuation.
        this.label = this.label | Integer.MIN_VALUE;
        Object h = this.owner.h(null, null, this);
        // A suspend marker is passed through unchanged, as is the Result that h returns.
        return h;
    }
}
