// Stand-in for the minified Glide module interface com.bumptech.glide.d.a that GlideConfiguration
// implements; no published Glide has this name.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
