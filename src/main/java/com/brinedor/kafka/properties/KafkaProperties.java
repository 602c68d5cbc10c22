package com.brinedor.kafka.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.CommonClientConfigs;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.kafka.support.converter.RecordMessageConverter;

/**
 * Kafka consumers and producers by key, bound from spring.kafka.consumers.* and
 * spring.kafka.producers.*, each over the common bootstrap servers.
 */
@ConfigurationProperties(prefix = "spring.kafka")
public class KafkaProperties {

    private List<String> bootstrapServers = new ArrayList<>(Collections.singletonList("localhost:9092"));

    private final Map<String, Consumer> consumers = new LinkedHashMap<>();

    private final Map<String, Producer> producers = new LinkedHashMap<>();

    public List<String> getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(List<String> bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public Map<String, Consumer> getConsumers() {
        return consumers;
    }

    public Map<String, Producer> getProducers() {
        return producers;
    }

    public Map<String, Object> buildConsumerProperties(String key) {
        return buildCommonProperties(consumers.get(key).buildProperties());
    }

    public Map<String, Object> buildProducerProperties(String key) {
        return buildCommonProperties(producers.get(key).buildProperties());
    }

    private Map<String, Object> buildCommonProperties(Map<String, Object> own) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        properties.putAll(own);
        return properties;
    }

    public static class Consumer extends org.springframework.boot.autoconfigure.kafka.KafkaProperties.Consumer {

        private String containerFactoryBeanName;

        private final Listener listener = new Listener();

        public String getContainerFactoryBeanName() {
            return containerFactoryBeanName;
        }

        public void setContainerFactoryBeanName(String containerFactoryBeanName) {
            this.containerFactoryBeanName = containerFactoryBeanName;
        }

        public Listener getListener() {
            return listener;
        }
    }

    public static class Producer extends org.springframework.boot.autoconfigure.kafka.KafkaProperties.Producer {

        private RecordMessageConverter messageConverter;

        private String transactionManageName;

        public RecordMessageConverter getMessageConverter() {
            return messageConverter;
        }

        public void setMessageConverter(RecordMessageConverter messageConverter) {
            this.messageConverter = messageConverter;
        }

        public String getTransactionManageName() {
            return transactionManageName;
        }

        public void setTransactionManageName(String transactionManageName) {
            this.transactionManageName = transactionManageName;
        }
    }

    public static class Listener extends org.springframework.boot.autoconfigure.kafka.KafkaProperties.Listener {

        private Boolean batchListener;

        public Boolean getBatchListener() {
            return batchListener;
        }

        public void setBatchListener(Boolean batchListener) {
            this.batchListener = batchListener;
        }
    }
}
