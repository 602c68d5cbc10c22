/*
 * Registers Kafka consumer and producer beans at startup from the entries in KafkaProperties,
 * instead of declaring them statically. For each consumer entry it registers a
 * ConcurrentKafkaListenerContainerFactory definition, fetches that bean at once, and applies the
 * listener settings to its container properties. For each producer entry it registers a
 * KafkaTemplate under the entry key and, when a transaction id prefix is set, a
 * KafkaTransactionManager built on the same producer factory. setBeanFactory must run before
 * initKafka, which Spring's Aware callbacks do ahead of @PostConstruct methods.
 */
package com.brinedor.kafka.register;

import com.brinedor.kafka.properties.KafkaProperties;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.support.LoggingProducerListener;
import org.springframework.kafka.transaction.KafkaTransactionManager;

public class KafkaDynamicBeanRegister implements BeanPostProcessor, BeanFactoryAware {

    /**
     * Set by setBeanFactory; initKafka casts it to DefaultListableBeanFactory, so any other
     * factory type fails with a ClassCastException.
     */
    private BeanFactory beanFactory;

    private final KafkaProperties kafkaProperties;

    public KafkaDynamicBeanRegister(KafkaProperties kafkaProperties){
        this.kafkaProperties = kafkaProperties;
    }

    @PostConstruct
    public void initKafka() {
        //1 注册消费者相关的bean定义
        Map<String, KafkaProperties.Consumer> consumers = kafkaProperties.getConsumers();
        // The entry key selects the client settings to build, while the bean name comes from
        // getContainerFactoryBeanName; a name already in use is replaced or rejected depending on
        // the factory's bean definition overriding setting.
        for (Map.Entry<String, KafkaProperties.Consumer> consumerEntry : consumers.entrySet()) {
            KafkaProperties.Consumer consumer = consumerEntry.getValue();
            //获取监听器配置
            KafkaProperties.Listener listener = consumer.getListener();
            //1.1 构建监听器bean
            GenericBeanDefinition gbd = new GenericBeanDefinition();
            // Properties are applied through setters when the bean is created; unset concurrency
            // becomes 4 and unset batchListener becomes false.
            gbd.setBeanClass(ConcurrentKafkaListenerContainerFactory.class);
            //1.1.1 消费者bean
            gbd.getPropertyValues()
                    .add("consumerFactory", new DefaultKafkaConsumerFactory(kafkaProperties.buildConsumerProperties(consumerEntry.getKey())))
                    //1.1.2 并发数，默认4
                    .add("concurrency", listener.getConcurrency() == null ? 4 : listener.getConcurrency())
                    //1.1.3 是否批量接收标识
                    .add("batchListener", listener.getBatchListener() == null ? false : listener.getBatchListener());

            //1.2 使用default list bean factory 注册监听器
            ((DefaultListableBeanFactory) beanFactory).registerBeanDefinition(consumer.getContainerFactoryBeanName(), gbd);

            //1.3 获取配置properties对象
            ContainerProperties cp = beanFactory.getBean(
                    consumer.getContainerFactoryBeanName(),
                    ConcurrentKafkaListenerContainerFactory.class)
                    .getContainerProperties();

            //1.4 根据yaml配置加载属性配置
            if (cp != null) {
                //1.4.1 应答模式
                if (listener.getAckMode() != null) {
                    // The getBean call above creates the singleton now, so these changes land on
                    // the instance later handed to listeners; only non-null settings replace the
                    // container defaults.
                    cp.setAckMode(listener.getAckMode());
                }
                //1.4.2 应答数量
                if (listener.getAckCount() != null) {
                    cp.setAckCount(listener.getAckCount());
                }
                //1.4.3 应答时间
                if (listener.getAckTime() != null) {
                    // Durations are passed as milliseconds, e.g. a 5 second ack time becomes 5000.
                    cp.setAckTime(listener.getAckTime().toMillis());
                }
                //1.4.4 拉取轮询超时时间
                if (listener.getPollTimeout() != null) {
                    cp.setPollTimeout(listener.getPollTimeout().toMillis());
                }
                //1.4.5 不拉取阈值
                if (listener.getNoPollThreshold() != null) {
                    cp.setNoPollThreshold(listener.getNoPollThreshold());
                }
                //1.4.6 休眠空闲间隔
                if (listener.getIdleEventInterval() != null) {
                    cp.setIdleEventInterval(listener.getIdleEventInterval().toMillis());
                }
                //1.4.7 监控间隔
                if (listener.getMonitorInterval() != null) {
                    // Only whole seconds are kept and cast to int, so 90.5 seconds becomes 90.
                    cp.setMonitorInterval((int) listener.getMonitorInterval().getSeconds());
                }
                //1.4.8  启动日志模式
                if (listener.getLogContainerConfig() != null) {
                    cp.setLogContainerConfig(listener.getLogContainerConfig());
                }
                //可根据实际应用配置
            }
        }

        //2 注册生产者相关的bean定义
        Map<String, KafkaProperties.Producer> producers = kafkaProperties.getProducers();
        // No template is created for a producer entry that is missing from this map.
        for (Map.Entry<String, KafkaProperties.Producer> producerEntry : producers.entrySet()) {
            //2.1 获取生产者对象
            KafkaProperties.Producer producer = producerEntry.getValue();
            // One factory per entry, shared by the template and any transaction manager below, so
            // both use the same producers.
            DefaultKafkaProducerFactory<?, ?> factory = new DefaultKafkaProducerFactory(kafkaProperties.buildProducerProperties(producerEntry.getKey()));
            // A null prefix leaves the factory non-transactional and skips the transaction
            // manager.
            String transactionIdPrefix = producer.getTransactionIdPrefix();
            //2.1.1 如果配置预发送id则配置生产者
            if (transactionIdPrefix != null) {
                // 2.1.1.1 设置生产者前缀
                factory.setTransactionIdPrefix(transactionIdPrefix);
            }
            //2.2 创建KafkaTemplate 生产者bean定义对象并使用
            GenericBeanDefinition gbd = new GenericBeanDefinition();
            gbd.setBeanClass(KafkaTemplate.class);
            // Passed as a constructor argument because KafkaTemplate takes its producer factory in
            // the constructor.
            gbd.getConstructorArgumentValues().addGenericArgumentValue(factory);
            // Each template gets its own listener instance, which logs failed sends.
            gbd.getPropertyValues().add("producerListener", new LoggingProducerListener());
            // Without a configured converter the template keeps its default.
            if (producer.getMessageConverter() != null) {
                //自定义消息转化器，按需使用，如果需要
                gbd.getPropertyValues().add("messageConverter", producer.getMessageConverter());
            }

            //2.3 注册生产者bean到beanFactory
            ((DefaultListableBeanFactory) beanFactory).registerBeanDefinition(producerEntry.getKey(), gbd);

            //2.4 生产者事务处理
            if (transactionIdPrefix != null) {
                // 2.4.1 创建事务处理transactionManager
                gbd = new GenericBeanDefinition();
                // Registered under getTransactionManageName, separate from the template's bean
                // name, so both can be referenced independently.
                gbd.setBeanClass(KafkaTransactionManager.class);
                gbd.getConstructorArgumentValues().addGenericArgumentValue(factory);
                //2.4.2 注册事务管理Bean
                ((DefaultListableBeanFactory) beanFactory).registerBeanDefinition(producer.getTransactionManageName(), gbd);
            }
        }
    }


    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Stored for use in initKafka, which needs it before any registration can happen.
        this.beanFactory = beanFactory;
    }
}
