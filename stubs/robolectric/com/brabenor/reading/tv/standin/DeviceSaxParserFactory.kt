// Stand-in for the device's SAXParserFactory under Robolectric, which falls back to the JDK's. Like
// Android's, its parsers process namespaces unless told otherwise, as androidsvg's parser expects;
// the parsing itself is the JDK's. pom.xml names it in javax.xml.parsers.SAXParserFactory.
package com.brabenor.reading.tv.standin

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

class DeviceSaxParserFactory : SAXParserFactory() {
    private val features = mutableMapOf<String, Boolean>()

    init { isNamespaceAware = true }

    override fun newSAXParser(): SAXParser = jdk().also { factory ->
        factory.isNamespaceAware = isNamespaceAware
        factory.isValidating = isValidating
        features.forEach(factory::setFeature)
    }.newSAXParser()

    override fun setFeature(name: String, value: Boolean) { features[name] = value }

    override fun getFeature(name: String) = features[name] ?: jdk().getFeature(name)

    private fun jdk() = newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null)
}
