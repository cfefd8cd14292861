/*
 * Stand-in for the EasyImage picker library (see EasyImage): the callbacks with an empty cancel.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
