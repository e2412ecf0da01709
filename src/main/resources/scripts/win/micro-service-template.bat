@echo off
rem Registers {service_desc} as the Windows service {service_alias}, run by procrun (bin\prunsrv.exe).
set SERVICE_HOME={install_path}\{service_dir}
if not exist "%SERVICE_HOME%\logs" mkdir "%SERVICE_HOME%\logs"
"%SERVICE_HOME%\bin\prunsrv.exe" //IS//{service_alias} --DisplayName="{service_desc}" --Startup=auto ^
    --Jvm="{jvm_path}" --Classpath="%SERVICE_HOME%\lib\*" --JvmMx={service_size} ^
    ++JvmOptions=-Dlogback.configurationFile="%SERVICE_HOME%\config\logback.groovy" ^
    --StartMode=jvm --StartClass={service_class} --StartMethod=start ^
    --StopMode=jvm --StopClass={service_class} --StopMethod=stop ^
    --StartPath="%SERVICE_HOME%" --LogPath="%SERVICE_HOME%\logs" --StdOutput=auto --StdError=auto
