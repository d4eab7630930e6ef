/*
 * Combines VersionEntry objects into a text line. Entries from the e_2 container are joined once
 * when the object is built. Entries from ComponentSettings are joined again on every describe
 * call, so later changes to the settings still appear in the output.
 */
package app.version;

import e7.d_2;
import e7.e_2;
import e7.q_2;

import java.util.Iterator;
import java.util.Set;

public class VersionInfoImpl implements VersionInfo {
    private final String summary;
    private final ComponentSettings settings;

    /**
     * The summary is built once here, so later changes to the passed set are not reflected. The
     * settings object is kept and read on every describe call.
     */
    VersionInfoImpl(Set<VersionEntry> entries, ComponentSettings settings) {
        this.summary = joinEntries(entries);
        this.settings = settings;
    }

    /**
     * Registers a VersionInfo factory that depends on the set of VersionEntry values, which the
     * lambda reads with container.d.
     */
    public static d_2<VersionInfo> createComponent() {
        return d_2.c(VersionInfo.class).b(q_2.l(VersionEntry.class)).f(container ->
                create(container)).d();
    }

    private static VersionInfo create(e_2 container) {
        return new VersionInfoImpl(container.d(VersionEntry.class), ComponentSettings.getInstance());
    }

    /**
     * Writes name/version pairs separated by single spaces, in the set's iteration order. For
     * example, entries a:1 and b:2 give "a/1 b/2", and an empty set gives "".
     */
    private static String joinEntries(Set<VersionEntry> entries) {
        StringBuilder builder = new StringBuilder();
        Iterator<VersionEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            VersionEntry entry = iterator.next();
            builder.append(entry.getName());
            builder.append('/');
            builder.append(entry.getVersion());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override
    public String describe() {
        // With no settings entries this returns only the stored summary. Otherwise the settings
        // entries are joined and appended after one space.
        return settings.getEntries().isEmpty() ? summary : summary + " " + joinEntries(settings.getEntries());
    }
}
