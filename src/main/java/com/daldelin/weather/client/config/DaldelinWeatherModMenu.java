/*
 * Gives ModMenu a factory that builds the settings screen, with the calling screen kept as its
 * parent.
 */
package com.daldelin.weather.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class DaldelinWeatherModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return DaldelinWeatherConfigScreen::new;
    }
}
