// Stand-in for the AdMob SDK's ad; ad services are not rebuilt here.
package com.google.ads;

public interface Ad
{
}
