--TEST--
Server API name
--FILE--
<?php
echo PHP_SAPI;
?>
--EXPECTREGEX--
cli(-server)?
