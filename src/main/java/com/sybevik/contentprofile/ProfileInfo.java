package com.sybevik.contentprofile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data object which contains information about a Content Profile.
 * 
 * This class implements the {@link Parcelable} interface so it can easily be sent via bundles.
 */
public class ProfileInfo implements Parcelable {
    /**
     * Fields keep Java defaults until set: 0 for ints and null for strings. So a new object has
     * gender 0, which equals MALE.
     */
    private int mProfileId;
    private String mNickname;
    private int mGender;
    private String mBirthdate;
    private int mGrade;

    /**
     * Published bounds for grade values. setGrade itself stores any int it is given.
     */
    public final static int MIN_GRADE = -2;
    public final static int MAX_GRADE = 6;

    public static int getMinGrade() {
        return MIN_GRADE;
    }

    public static int getMaxGrade() {
        return MAX_GRADE;
    }

    public static final int MALE = 0;
    public static final int FEMALE = 1;

    /**
     * Collection of the error codes that the Content Profile service may send back.
     */
    public static class ProfileError {
        public final static int ERR_INTERNAL_DATABASE_ERROR = -1;
        public final static int ERR_TOO_MANY_PROFILES = -2;
        public final static int ERR_PROFILE_ID_INVALID = -3;
        public final static int ERR_NAME_IS_NOT_UNIQUE = -4;
        public final static int ERR_NICKNAME_IS_NOT_UNIQUE = -5;
        public final static int ERR_GRADE_INVALID = -6;
        public final static int ERR_GENDER_INVALID = -7;
        public final static int ERR_BIRTHDATE_INVALID = -8;
    }

    /**
     * Collection of the setting/permission keys that the Content Profile service provides.
     */
    public static class ProfilePermission {
        public static final String ENABLE_WISH_LIST_BUTTON = "enableWishListButton";
        public static final String SHOW_PRICE_AND_BUY_BUTTON = "showPriceAndBuyButton";
        public static final String SHOW_SNEAK_PEAK_VIDEOS = "showSneakPeekVideos";
        public static final String AUTO_ADD_NEW_APPS = "autoAddNewApps";
        public static final String ALLOW_P2P_GAMING = "allowPeerToPeerGaming";
        public static final String REQUIRE_PASSWORD_FOR_APP_CENTER = "requirePasswordForAppCenter";
        public static final String SHOW_DEMO_GAMES = "showDemoGames";
    }

    /**
     * Collection of Intent actions and extras used for content profile notifications.
     */
    public static class IntentConst {
        /**
         * Intent action indicating that a child profile was changed.
         */
        public static final String ACTION_CHILD_PROFILE_CHANGED = "com.sybevik.action.CHILD_PROFILE_CHANGED";

        /**
         * Intent action for modifying a child profile.
         */
        public static final String ACTION_MODIFY_CHILD_PROFILE = "com.sybevik.action.MODIFY_CHILD_PROFILE";

        /**
         * Intent action for changing the active profile.
         */
        public static final String ACTION_CHANGE_ACTIVE_PROFILE = "com.sybevik.action.CHANGE_ACTIVE_PROFILE";

        /**
         * Extra identifying the profile that was changed.
         */
        public final static String EXTRA_PROFILE_ID = "com.sybevik.extra.profileId";

        /**
         * Extra containing the operation that occurred on the content profile.
         * <p>Possible values for this extra include:
         * <ul>
         * <li>{@link #EXTRA_PROFILE_OP_CREATED}
         * <li>{@link #EXTRA_PROFILE_OP_DELETED}
         * </ul>
         */
        public final static String EXTRA_PROFILE_OPERATION = "com.sybevik.extra.profile.operation";

        /**
         * The value used w/ {@link #EXTRA_PROFILE_OPERATION} to indicate that the profile was created.
         */
        public final static String EXTRA_PROFILE_OP_CREATED = "created";

        /**
         * The value used w/ {@link #EXTRA_PROFILE_OPERATION} to indicate that the profile was deleted.
         */
        public final static String EXTRA_PROFILE_OP_DELETED = "deleted";
    };

    /**
     * Creates a new, empty {@link ProfileInfo} object.
     */
    public ProfileInfo() {
        // everything must be set to their default values
    }

    public int getProfileId() {
        return mProfileId;
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * A null argument is ignored, so this setter can never clear a nickname back to null.
     */
    public void setNickname(String nickname) {
        if (nickname != null) {
            mNickname = nickname;
        }
    }

    public int getGrade() {
        return mGrade;
    }

    public void setGrade(int grade) {
        mGrade = grade;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    /**
     * A null argument is ignored, so this setter can never clear a birthdate back to null.
     */
    public void setBirthdate(String birthdate) {
        if (birthdate != null) {
            mBirthdate = birthdate;
        }
    }

    /**
     * Convenient utility method to parse the birthdate value into its
     * individual components.
     * 
     * @return null if the birthdate is invalid, or an array of its
     *         dash-separated values if it is valid
     */
    public static int[] parseBirthdate(String birthdate) {
        // Null or empty input gives null. With limit 3, extra dashes stay in the third part, which
        // then fails parseInt, so "2010-05-15-1" gives null. Fewer than three parts leave the
        // trailing slots at 0, so "2010-05" gives {2010, 5, 0}.
        if (birthdate != null && !birthdate.isEmpty()) {
            String[] splitDate = birthdate.split("-", 3);
            int[] intDate = new int[3];

            int i = 0;
            for (String s : splitDate) {
                try {
                    intDate[i] = Integer.parseInt(s, 10);
                } catch (NumberFormatException e) {
                    return null;
                }

                // Every parsed part must be at least 1. For example, "2010-00-15" gives null,
                // while "2010-05-15" gives {2010, 5, 15}.
                if (intDate[i] < 1) {
                    return null;
                }

                ++i;
            }

            return intDate;
        }

        return null;
    }

    @Override
    public String toString() {
        // Only MALE prints "(male)". Any other value, not just FEMALE, prints "(female)".
        return "Profile-ID=" + mProfileId + "\n" + "\tnickname=" + mNickname + "\n" + "\tgender=" + mGender
                + ((mGender == MALE)
                ? "(male)"
                : "(female)")
                + "\n"
                + "\tbirthdate=" + mBirthdate + "\n" + "\tgrade=" + mGrade;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: id, grade, gender, then
        // nickname, then birthdate.
        int[] num = {
                mProfileId, mGrade, mGender
        };

        for (int i = 0; i < num.length; ++i) {
            dest.writeInt(num[i]);
        }

        String[] str = {
                mNickname, mBirthdate
        };

        // Each string is preceded by an int. 0 means no string follows, so an empty string is read
        // back as null. The reader checks only for 0 and ignores the length value.
        for (String s : str) {
            if (s == null || s.isEmpty()) {
                dest.writeInt(0);
            } else {
                dest.writeInt(s.length());
                dest.writeString(s);
            }
        }
    }

    /**
     * Parcelable requires this static field to be named CREATOR.
     */
    public static final Parcelable.Creator<ProfileInfo> CREATOR = new Parcelable.Creator<ProfileInfo>() {
        public ProfileInfo createFromParcel(Parcel in) {
            return new ProfileInfo(in);
        }

        public ProfileInfo[] newArray(int size) {
            return new ProfileInfo[size];
        }
    };

    /**
     * Creates a new {@link ProfileInfo} object IDed with the specified
     * profileId
     * 
     * @param profileId
     */
    public ProfileInfo(int profileId) {
        mProfileId = profileId;
    }

    /**
     * The reads mirror writeToParcel exactly. Reordering either method breaks the other.
     */
    private ProfileInfo(Parcel in) {
        mProfileId = in.readInt();
        mGrade = in.readInt();
        mGender = in.readInt();

        if (in.readInt() == 0) {
            mNickname = null;
        } else {
            mNickname = in.readString();
        }

        if (in.readInt() == 0) {
            mBirthdate = null;
        } else {
            mBirthdate = in.readString();
        }
    }
};
