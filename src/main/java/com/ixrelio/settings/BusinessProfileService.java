/*
 * Reads and writes the single BusinessProfile row stored under BusinessProfile.SINGLETON_ID, and
 * keeps its logo path in step with the image file managed by ImageStorageService. Logo changes
 * first act on the stored file, then load the profile and save the new path. Loading the profile
 * creates the default record on first use. Logo bytes and data URIs are read straight from the
 * image store rather than through the profile.
 */
package com.ixrelio.settings;

import com.ixrelio.core.BrandingHelper;
import com.ixrelio.core.ImageStorageService;

import java.io.IOException;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for managing business profile information.
 * There is only one business profile per installation.
 */
@Service
public class BusinessProfileService {

    private final BusinessProfileRepository businessProfileRepository;
    private final ImageStorageService imageStorageService;

    public BusinessProfileService(BusinessProfileRepository businessProfileRepository,
                                  ImageStorageService imageStorageService) {
        this.businessProfileRepository = businessProfileRepository;
        this.imageStorageService = imageStorageService;
    }

    /**
     * Gets the business profile, creating a default one if it doesn't exist.
     *
     * @return the business profile
     */
    @Transactional
    public BusinessProfile getProfile() {
        // On the first call the default profile is built and saved, so later calls find the stored
        // row.
        return businessProfileRepository.findById(BusinessProfile.SINGLETON_ID)
                .orElseGet(this::createDefaultProfile);
    }

    /**
     * Saves or updates the business profile.
     *
     * @param profile the profile to save
     * @return the saved profile
     */
    @Transactional
    public BusinessProfile saveProfile(BusinessProfile profile) {
        // The id is forced to the singleton value, so any profile passed in overwrites the one row
        // instead of adding another.
        profile.setId(BusinessProfile.SINGLETON_ID);
        return businessProfileRepository.save(profile);
    }

    /**
     * Uploads and saves a business logo.
     *
     * @param imageData the image data
     * @param extension the file extension (e.g., "png", "jpg")
     * @throws RuntimeException if image storage fails
     */
    @Transactional
    public void saveLogo(byte[] imageData, String extension) {
        try {
            // The image is stored before the profile is loaded. If storing throws, the profile is
            // never changed.
            String logoPath = imageStorageService.storeBusinessLogo(imageData, extension);

            BusinessProfile profile = getProfile();
            profile.setLogoPath(logoPath);
            businessProfileRepository.save(profile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save business logo: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the business logo.
     *
     * @throws RuntimeException if deletion fails
     */
    @Transactional
    public void deleteLogo() {
        try {
            // The file is deleted before the path is cleared. If deletion throws, the stored
            // logoPath stays as it was.
            imageStorageService.deleteBusinessLogo();

            BusinessProfile profile = getProfile();
            profile.setLogoPath(null);
            businessProfileRepository.save(profile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete business logo: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the logo as a data URI for display.
     *
     * @return Optional containing the data URI, or empty if no logo exists
     */
    public Optional<String> logoDataUri() {
        // Reads straight from the image store and does not consult the profile's logoPath.
        return imageStorageService.getBusinessLogoDataUri();
    }

    /**
     * Gets the logo as raw bytes for embedding in reports.
     *
     * @return the image bytes
     */
    public byte[] logoBytes() {
        return imageStorageService.getBusinessLogoBytes();
    }

    /**
     * Creates a default business profile from BrandingHelper values.
     */
    private BusinessProfile createDefaultProfile() {
        BusinessProfile profile = new BusinessProfile();
        // Uses the same singleton id that getProfile looks up, so the saved default is found on
        // later calls.
        profile.setId(BusinessProfile.SINGLETON_ID);
        profile.setBusinessName(BrandingHelper.getBusinessName());
        profile.setTagline(BrandingHelper.getTagline());
        profile.setAddress(BrandingHelper.getDefaultAddress());
        profile.setPhone(BrandingHelper.getDefaultPhone());
        profile.setEmail(BrandingHelper.getDefaultEmail());
        profile.setWebsite(BrandingHelper.getDefaultWebsite());
        profile.setTaxId(BrandingHelper.getDefaultTaxId());
        profile.setNotes("Default profile - update via Settings");
        profile.setLogoPath(null);
        profile.touch();

        // Returns the entity as saved, which is what getProfile then hands back.
        return businessProfileRepository.save(profile);
    }
}
