// Stand-in declaration of the framework parcelable android.os.Bundle, for Debian's aidl.
package android.os;

parcelable Bundle;
