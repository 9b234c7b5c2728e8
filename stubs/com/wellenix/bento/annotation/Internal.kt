// Stand-in for the maker's base library (bento): marks API meant for the SDK's own use.
package com.wellenix.bento.annotation

annotation class Internal
