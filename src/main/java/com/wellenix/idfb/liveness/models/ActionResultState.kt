/*
 * Holds an action, its result event, an elapsed time and an optional bitmap, and makes them
 * Parcelable. Both enums are stored as their int values and mapped back through Action[] and
 * ActionResult[] when read.
 */
package com.wellenix.idfb.liveness.models

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class ActionResultState(var action: Action,
                             var resultEvent: ActionResult,
                             var timeSinceStart: Int,
                             var actionImage: Bitmap? = null) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(action.value)
        dest.writeInt(resultEvent.value)
        dest.writeInt(timeSinceStart)
        // A null image is written as a null parcelable and reads back as null.
        dest.writeParcelable(actionImage, 0)
    }

    override fun describeContents() = 0

    /**
     * Reads must follow the exact order of writeToParcel: action, result, time, then image.
     */
    constructor(source: Parcel) : this(
        Action[source.readInt()],
        ActionResult[source.readInt()],
        source.readInt(),
        source.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
    )

    companion object {
        // @JvmField exposes CREATOR as a static field, which Android looks up when unparcelling.
        @JvmField
        val CREATOR: Parcelable.Creator<ActionResultState> = object : Parcelable.Creator<ActionResultState> {
            override fun createFromParcel(source: Parcel): ActionResultState = ActionResultState(source)
            override fun newArray(size: Int): Array<ActionResultState?> = arrayOfNulls(size)
        }
    }
}
