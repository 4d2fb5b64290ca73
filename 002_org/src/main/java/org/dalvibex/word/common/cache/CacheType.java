package org.dalvibex.word.common.cache;

/**
 * WordCacheManager uses constant names as report-cache key prefixes, so renaming IndexDictionary
 * changes which keys clearCache removes.
 */
public enum CacheType {
    /**
     * 不使用缓存
     */
    None,
    /**
     * 规则
     */
    Rule,
    /**
     * 分类标准
     */
    Taxonomy,
    /**
     * 模板表
     */
    WordTemplate,
    /**
     * 报表类型
     */
    BulletinType,
    /**
     * 币种
     */
    Currencies,
    /**
     * 行业
     */
    Industries,
    /**
     * 映射表。其中key可以用Word-报表类型代码
     */
    Mapping,
    /**
     * 模板
     */
    Template,
    /**
     * xbrl到数据库的映射配置表
     */
    Xbrl2DbMapping,
    /**
     * 模板索引
     */
    IndexDictionary,
    /**
     * RSA密钥
     */
    RSAKey,
    /**
     * 认证用户
     */
    AccessUser,
    /**
     * 规则等级
     */
    RuleLevel,
    /**
     * 系统配置
     */
    SystemConfig,
    /**
     * 版本控制
     */
    VersionControl,
    /**
     * 集群节点信息
     */
    Cluster,
    /**
     * 未分类
     */
    Unclassified;

    /**
     * A fixed topic name, so that senders and listeners of cache-clear messages agree on it.
     */
    public static String getClearChannelTopic() {
        return "topic-clear-cache";
    }
}
