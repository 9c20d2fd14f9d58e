/*
 * Opens a modal, close-only dialog showing an asset's full-size picture, titled with the asset's
 * name. If the picture cannot be loaded it shows a message instead of the image.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.asset.Asset;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

/** A zoomed view of an asset's picture. */
public class AssetImageDialog extends Dialog<Void> {

    public AssetImageDialog(Asset asset) {
        setTitle(asset.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // A null image from AssetImages.full means loading failed, and the constructor stops after
        // setting the message.
        Image image = AssetImages.full(asset.getImagePath());
        if (image == null) {
            getDialogPane().setContent(new Label("This picture could not be loaded."));
            return;
        }
        ImageView view = new ImageView(image);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        // Never scale up; cap the view at 640 x 480.
        view.setFitWidth(Math.min(image.getWidth(), 640));
        view.setFitHeight(Math.min(image.getHeight(), 480));

        StackPane box = new StackPane(view);
        box.setPadding(new Insets(8));
        getDialogPane().setContent(box);
    }
}
