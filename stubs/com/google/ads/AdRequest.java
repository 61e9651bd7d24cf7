// Stand-in for the old ad SDK (com.google.ads), which no registry serves: no ad service, only what the extension calls.
package com.google.ads;

public class AdRequest {
}
