// Stand-in for the Baidu Location SDK (com.baidu.location.LocationClient): only its type is used; nothing starts location.
package com.baidu.location;

public class LocationClient {
}
