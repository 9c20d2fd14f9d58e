/*
 * JPA converter that keeps secret settings (app passwords, API keys, bot tokens) encrypted in the
 * database. Entities hold the plain value; the column holds CryptoUtil's ciphertext. Null stays
 * null in both directions, so an unset secret stays an empty column; an empty column text is read
 * back as it is.
 */
package com.ixrelio.messaging;

import com.ixrelio.security.CryptoUtil;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class EncryptedStringConverter implements AttributeConverter<String, String> {

    @Override
    public String convertToDatabaseColumn(String attribute) {
        if (attribute == null) {
            return null;
        }
        return CryptoUtil.encrypt(attribute);
    }

    @Override
    public String convertToEntityAttribute(String dbData) {
        if (dbData == null || dbData.isBlank()) {
            return dbData;
        }
        return CryptoUtil.decrypt(dbData);
    }
}
