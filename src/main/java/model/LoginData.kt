package model

import android.os.Parcel
import android.os.Parcelable

/**
 * What a login hands to the password change screen: the login's status (110: change the password
 * with the login's access token, 120: reset it with the one-time token), the member, and the tokens.
 */
data class LoginData(
    val status: Int = 0,
    val userId: String = "",
    val accessToken: String = "",
    val onetimeToken: String = "",
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status)
        dest.writeString(userId)
        dest.writeString(accessToken)
        dest.writeString(onetimeToken)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginData> = object : Parcelable.Creator<LoginData> {
            override fun createFromParcel(parcel: Parcel): LoginData = LoginData(parcel)

            override fun newArray(size: Int): Array<LoginData?> = arrayOfNulls(size)
        }
    }
}
