// Declares the platform parcelable Intent so aidl can resolve it.
package android.content;

parcelable Intent;
