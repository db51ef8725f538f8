// Stand-in for the profile installer's startup initializer; nothing here installs profiles.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
