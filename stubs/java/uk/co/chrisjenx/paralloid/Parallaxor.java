// Stand-in for Paralloid's Parallaxor: a scrolling view that moves another view by a fraction of its scroll.
package uk.co.chrisjenx.paralloid;

import android.view.View;

public interface Parallaxor {
    void parallaxViewBy(View view, float multiplier);
}
