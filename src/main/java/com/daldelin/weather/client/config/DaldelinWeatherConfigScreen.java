/*
 * Settings screen with toggles for three of the config flags (custom clouds, sun rays and
 * footprints), plus a button that saves and returns. Each toggle flips its static flag at once and
 * rebuilds its own label from the matching text helper, so the label always shows the live value.
 * The config is written to disk only on leaving the screen.
 */
package com.daldelin.weather.client.config;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class DaldelinWeatherConfigScreen extends class_437 {
    private final class_437 parent;

    public DaldelinWeatherConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Daldelin Weather"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Buttons are 300 wide, starting 150 left of centre, in rows 26 apart from 40 above the
        // middle; e.g. a height of 240 puts them at 80, 106 and 132, and the 200-wide last button
        // at 170.
        int centerX = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 40;

        this.method_37063(class_4185.method_46430(
                getCloudsText(),
                button -> {
                    DaldelinWeatherConfig.customClouds = !DaldelinWeatherConfig.customClouds;
                    button.method_25355(getCloudsText());
                }
        ).method_46434(centerX - 150, y, 300, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                getRaysText(),
                button -> {
                    DaldelinWeatherConfig.sunRays = !DaldelinWeatherConfig.sunRays;
                    button.method_25355(getRaysText());
                }
        ).method_46434(centerX - 150, y + 26, 300, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                getFootprintsText(),
                button -> {
                    DaldelinWeatherConfig.footprints = !DaldelinWeatherConfig.footprints;
                    button.method_25355(getFootprintsText());
                }
        ).method_46434(centerX - 150, y + 52, 300, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Готово"),
                button -> {
                    // Saving before switching back keeps the toggles made here; the override at
                    // the end does the same.
                    DaldelinWeatherConfig.save();
                    this.field_22787.method_1507(parent);
                }
        ).method_46434(centerX - 100, y + 90, 200, 20).method_46431());
    }

    private class_2561 getCloudsText() {
        String state = DaldelinWeatherConfig.customClouds ? "Кастомные" : "Ванильные";
        return class_2561.method_43470("Облака: " + state);
    }

    private class_2561 getRaysText() {
        String state = DaldelinWeatherConfig.sunRays ? "ВКЛ" : "ВЫКЛ";
        return class_2561.method_43470("Лучи от солнца: " + state);
    }

    private class_2561 getFootprintsText() {
        String state = DaldelinWeatherConfig.footprints ? "ВКЛ" : "ВЫКЛ";
        return class_2561.method_43470("Следы игроков: " + state);
    }

    @Override
    public void method_25419() {
        // Mirrors the last button, so leaving by this path also persists the toggles.
        DaldelinWeatherConfig.save();
        this.field_22787.method_1507(parent);
    }
}
