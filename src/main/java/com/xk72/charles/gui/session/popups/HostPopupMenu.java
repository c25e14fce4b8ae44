package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.model.Host;
import com.xk72.net.Location;

/** The popup on a host: as on a path, the location covering the whole host. */
public class HostPopupMenu extends PathPopupMenu {
    public HostPopupMenu(Host host, NavigatorContext<?> navigator, FocusManager focusManager, AdvancedFindDialog findDialog) {
        super(host, navigator, focusManager, findDialog);
    }

    @Override
    protected Location toLocation() {
        Location location = path.toLocation();
        return location == null ? null : new Location(location.getProtocol(), location.getHost(), location.getPort(), "/*", null);
    }
}
