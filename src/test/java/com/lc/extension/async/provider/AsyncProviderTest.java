/*
 * Boots the example application on a random port and calls the /async/query and /async/remove
 * endpoints over HTTP. It checks paging, application scoping and deletion against the storage
 * policy. A second test loads only the auto-configuration with the enabled switch off and checks
 * that the library contributes no beans.
 */
package com.lc.extension.async.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.extension.async.config.AsyncAutoConfiguration;
import com.lc.extension.async.config.AsyncConfig;
import com.lc.extension.async.entity.QueueRecordEntity;
import com.lc.extension.async.example.AsyncExampleApplication;
import com.lc.extension.async.storage.AsyncStoragePolicy;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = AsyncExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"com.lc.extension.async.application-name=test-${random.uuid}",
                "com.lc.extension.async.queue-data-removable=false"})
class AsyncProviderTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private AsyncConfig asyncConfig;

    @Autowired
    private AsyncStoragePolicy asyncStoragePolicy;

    // Sets only the application name and the handler key "provider". All other fields are left to
    // insert.
    private QueueRecordEntity insert(String applicationName) {
        QueueRecordEntity record = new QueueRecordEntity();
        record.setApplicationName(applicationName);
        record.setUniqueHandlerKey("provider");
        asyncStoragePolicy.insert(record);
        return record;
    }

    // Three records belong to this application and one to another application. The query request
    // never sends an application name, yet the total is 3 and both rows on the size-2 page carry
    // the configured name, so the endpoint scopes queries to this application.
    @Test
    void queryPagesThisApplicationsRecordsAndRemoveDeletesThem() {
        QueueRecordEntity first = insert(asyncConfig.getApplicationName());
        insert(asyncConfig.getApplicationName());
        insert(asyncConfig.getApplicationName());
        insert("another-application");

        JsonNode page = restTemplate.postForObject("/async/query",
                Map.of("uniqueHandlerKey", "provider", "pageNum", 1, "pageSize", 2), JsonNode.class);
        assertThat(page.get("state").asInt()).isEqualTo(200);
        assertThat(page.at("/data/total").asLong()).isEqualTo(3L);
        assertThat(page.at("/data/list")).hasSize(2)
                .allMatch(r -> r.get("applicationName").asText().equals(asyncConfig.getApplicationName()));

        // Remove takes an "ids" array in the body and returns the same state-200 envelope. A
        // deleted record then reads back as null.
        JsonNode removed = restTemplate.postForObject("/async/remove", Map.of("ids", new String[]{first.getId()}), JsonNode.class);
        assertThat(removed.get("state").asInt()).isEqualTo(200);
        assertThat(asyncStoragePolicy.get(first.getId())).isNull();
    }

    @Test
    void disabledSwitchLeavesTheLibraryOut() {
        // Only AsyncAutoConfiguration is loaded. With enabled=false the context must still start
        // and contain neither AsyncProvider nor AsyncConfig.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AsyncAutoConfiguration.class))
                .withPropertyValues("com.lc.extension.async.enabled=false")
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(AsyncProvider.class)
                        .doesNotHaveBean(AsyncConfig.class));
    }
}
