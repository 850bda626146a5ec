package app.transition;

import com.google.android.material.transformation.FabTransformationSheetBehavior;

/**
 * Adds nothing to FabTransformationSheetBehavior; it only gives that type a name in this package.
 */
public class FabTransformationHelper
        extends FabTransformationSheetBehavior
{

}
