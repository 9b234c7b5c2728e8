// Stand-in for the maker's base library (bento): marks API that may still change.
package com.wellenix.bento.annotation

annotation class Beta
