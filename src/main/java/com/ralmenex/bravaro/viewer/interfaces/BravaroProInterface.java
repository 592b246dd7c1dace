/*
 * Overrides only the constructor settings and the two image URLs. Every request still goes through
 * the inherited call.
 */
package com.ralmenex.bravaro.viewer.interfaces;

/**
 * Client of a Bravaro Pro server. It asks what a Bravaro Local server is asked, but the session goes
 * as "ssid", renderers are named and each draws its own layers.
 */
public class BravaroProInterface extends BravaroLocalInterface {

    public BravaroProInterface(String domain) {
        super(domain);
        bravaroType = BravaroTypes.PRO;
        sid_type = "ssid";
        sid_type2 = "ssid";
        // Both create_renderer and create_messages_layer build their path from renderService, so
        // this moves them under renderer/.
        renderService = "renderer";
    }

    @Override
    public String getUnitIconUrl(long itemId, int size) {
        return getHost() + "/avl_unit_image/" + itemId + "/" + size + ".png?ssid=" + getsID();
    }

    @Override
    public String getLayerUrlTemplate(String renderer) {
        return getHost() + "/renderer/" + renderer + "/%d_%d_%d.png?ssid=" + getsID();
    }
}
