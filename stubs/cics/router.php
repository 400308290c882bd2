<?php
// Stand-in for the CICS host, which these machines lack; run as
//   CICS_BUILD_PHP_INI=FILE php -S 127.0.0.1:65392 -t ARTIFACTS stubs/cics/router.php
// It answers the JVM reset, and applies the settings of the ini file that the
// Cics build writes before the server runs each requested script.
if (parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH) === '/jvmreset') {
    error_log('JVM reset');
    return true;
}
$settings = @parse_ini_file(getenv('CICS_BUILD_PHP_INI'), false, INI_SCANNER_RAW);
foreach ($settings ?: array() as $name => $value) {
    ini_set($name, $value);
}
return false;
