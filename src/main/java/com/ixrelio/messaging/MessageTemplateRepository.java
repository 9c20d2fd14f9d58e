/*
 * Spring Data derives every query from its method name. The default lookup returns a list, so more
 * than one template per category and channel may carry the default flag.
 */
package com.ixrelio.messaging;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageTemplateRepository extends JpaRepository<MessageTemplate, Long> {

    List<MessageTemplate> findAllByOrderByNameAsc();

    Optional<MessageTemplate> findByNameIgnoreCase(String name);

    List<MessageTemplate> findByCategoryAndChannel(Category category, Channel channel);

    List<MessageTemplate> findByCategoryAndChannelAndIsDefaultTrue(Category category, Channel channel);

    List<MessageTemplate> findByCategory(Category category);
}
