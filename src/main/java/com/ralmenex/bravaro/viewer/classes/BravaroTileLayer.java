/*
 * Web tile layer whose URL template takes three %d values: tile x, tile y, and 17 minus the tile's
 * zoom, so a tile at zoom 15 fills in 2.
 */
package com.ralmenex.bravaro.viewer.classes;

import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;

public class BravaroTileLayer extends WebSourceTileLayer {
    private static final int BRAVARO_ZOOM_DELTA = 17;

    public BravaroTileLayer(String pId, String url) {
        super(pId, url);
    }

    @Override
    protected String parseUrlForTile(String url, MapTile aTile, boolean hdpi) {
        int x = aTile.getX();
        int y = aTile.getY();
        int z = BRAVARO_ZOOM_DELTA - aTile.getZ();

        return String.format(url, x, y, z);
    }
}
