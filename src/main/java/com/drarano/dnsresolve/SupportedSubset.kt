package com.drarano.dnsresolve

/**
 * Граница подмножества JSON-диалекта, которое разбор поддерживает. Каждая граница —
 * самостоятельное значение с правилом в виде русской фразы.
 *
 * @property rule границу поля одной русской операторской фразой.
 */
enum class SupportedSubset(private val rule: String) {
    /** Документ диалекта пишется по правилам JSON. */
    JSON_DIALECT_IS_JSON(
        rule = "документ диалекта JSON записан по правилам JSON",
    ),

    /** Поддержан один корневой документ. */
    SINGLE_DOCUMENT(
        rule = "поддержан документ в единственном числе",
    ),

    /** Корень документа — отображение. */
    ROOT_IS_MAPPING(
        rule = "корень документа — отображение",
    ),

    /** Ключ отображения — скаляр. */
    PLAIN_KEYS(
        rule = "ключ отображения — скаляр",
    ),

    /** Ключ отображения встречается один раз. */
    DUPLICATE_KEYS(
        rule = "ключ отображения встречается один раз",
    ),

    /** Узлы документа не несут якорей. */
    NO_ANCHORS(
        rule = "узлы документа не несут якорей",
    ),

    /** Каждый узел документа встречается один раз. */
    NO_ALIASES(
        rule = "каждый узел документа встречается один раз",
    ),

    /** Ключа слияния `<<` нет. */
    NO_MERGE_KEYS(
        rule = "ключа слияния << нет",
    ),

    /** Скаляр записан в одну строку. */
    SINGLE_LINE_SCALARS(
        rule = "скаляр записан в одну строку",
    ),

    /** Узлы документа не несут явных тегов. */
    NO_EXPLICIT_TAGS(
        rule = "узлы документа не несут явных тегов",
    ),

    /** Текст по диапазону совпадает со значением скаляра. */
    SCALAR_POSITION_IS_EXACT(
        rule = "текст по диапазону совпадает со значением скаляра",
    ),

    /** Элемент списка узлов — отображение. */
    PROXY_IS_MAPPING(
        rule = "элемент списка узлов — отображение",
    ),

    /** Значение вида `host:port` разбирается однозначно. */
    ENDPOINT_HOST_PORT(
        rule = "значение вида host:port разбирается однозначно",
    ),

    /** Булев флаг записан значением, которое разбор разрешил в булево. */
    BOOLEAN_FLAG_IS_RESOLVED(
        rule = "булев флаг записан значением, которое разбор разрешил в булево",
    );

    /**
     * The rule field is private, so this is the only place its phrase comes out. Messages that use
     * a constant in a string template read "вне поддержанного подмножества (rule)". Each rule
     * phrase is set inside those parentheses after that prefix, so it has to make sense there as a
     * clause of its own. The name property still returns the constant name, not this text.
     */
    override fun toString(): String = "вне поддержанного подмножества (${rule})"
}
