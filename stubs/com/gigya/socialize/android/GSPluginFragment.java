// Stand-in for the Gigya SDK's GSPluginFragment: the view of a plugin (screen-set); the stand-in shows none.
package com.gigya.socialize.android;

public class GSPluginFragment {
}
