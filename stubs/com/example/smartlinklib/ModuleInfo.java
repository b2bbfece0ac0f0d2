// Stand-in for the smart-link Wi-Fi configuration library: what a module that joined reports of itself.
package com.example.smartlinklib;

public class ModuleInfo {
}
