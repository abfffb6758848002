package app.listeners;

import com.velrevo.snipper.UploadManager;

public final class SuspendContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public final UploadManager owner;
    public int label;

    public SuspendContinuation(UploadManager owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit in label marks that owner.login is being called again with this continuation.
        this.label = this.label | Integer.MIN_VALUE;
        Object outcome = this.owner.login(null, null, this);
        // A suspend marker is passed through unchanged, as is the Result that login returns.
        return outcome;
    }
}
