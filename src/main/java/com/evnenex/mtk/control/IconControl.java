package com.evnenex.mtk.control;

import com.evnenex.mtk.Widget;

/**
 * Component type 30. It draws only what Widget draws (its parts).
 */
public final class IconControl extends Widget {
    public IconControl(String id) {
        super(id);
    }
}
