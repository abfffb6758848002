package app.listeners;

import androidx.emoji2.text.q_2;

public final class SuspendContinuation extends r2.b {
    public Object result;
    public final q_2 owner;
    public int label;

    public SuspendContinuation(q_2 owner, r2.b completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object i(Object obj) {
        this.result = obj;
        // The sign bit in label marks that owner.h is being called again with this continuation.
        this.label = this.label | Integer.MIN_VALUE;
        Object h = this.owner.h(null, null, this);
        // A suspend marker is passed through unchanged; any other result is wrapped in m2.d_2.
        return h == q2.a_2.COROUTINE_SUSPENDED ? h : new m2.d_2(h);
    }
}
