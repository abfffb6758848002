/*
 * Empty abstract link that makes SequencesKt inherit from ScreenCaptureHolder.
 */
package sequences;

import capture.ScreenCaptureHolder;

public abstract class SequencesBase extends ScreenCaptureHolder {
}
