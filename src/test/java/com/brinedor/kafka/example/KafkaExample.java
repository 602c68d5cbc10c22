package com.brinedor.kafka.example;

import com.brinedor.kafka.properties.KafkaProperties;
import com.brinedor.kafka.register.KafkaDynamicBeanRegister;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Example application: sends each program argument through the producer "example" and prints what
 * the consumer "example" receives, against a Kafka broker started in the same JVM.
 */
@SpringBootApplication
@EnableConfigurationProperties(KafkaProperties.class)
public class KafkaExample {

    public static void main(String[] args) {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, "example");
        broker.afterPropertiesSet();
        System.setProperty("spring.kafka.bootstrap-servers", broker.getBrokersAsString());
        SpringApplication.run(KafkaExample.class, args);
    }

    @Bean
    public static KafkaDynamicBeanRegister kafkaDynamicBeanRegister(KafkaProperties kafkaProperties) {
        return new KafkaDynamicBeanRegister(kafkaProperties);
    }

    @Bean
    public ApplicationRunner sender(@Qualifier("example") KafkaTemplate<String, String> template) {
        return args -> {
            for (String value : args.getSourceArgs()) {
                template.send("example", value);
            }
        };
    }

    @KafkaListener(topics = "example", containerFactory = "exampleContainerFactory")
    public void receive(String value) {
        System.out.println("received: " + value);
    }
}
