// Stand-in for the minified Glide builder com.bumptech.glide.f_2 that GlideConfiguration is handed;
// no published Glide has this name. `g` is its decode format (the real DecodeFormat of Glide 3.7.0).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
