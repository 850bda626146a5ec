package app.transition;

import c.b.a.a.n.e.a_2;

/**
 * Adds nothing to a_2; it only gives that type a name in this package.
 */
public class FabTransformationHelper
        extends a_2
{

}
