/*
 * Class with no fields or methods, so its instances carry no data.
 */
package org.gradle.ci.teamcity.model

class TcBuildInvestigation {
}
