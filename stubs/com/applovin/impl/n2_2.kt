// Stand-in for an AppLovin internal value the fullscreen activity is given.
package com.applovin.impl

class n2_2
